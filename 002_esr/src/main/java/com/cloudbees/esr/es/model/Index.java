/*
 * Describes an Elasticsearch index by base name, document type, optional settings and roll period,
 * and derives concrete index names from dates. A concrete name is the base name plus a dash and a
 * GMT timestamp in the roll period's pattern. For the NEVER period it is just the bare name.
 * getTemplate combines the base name, the settings and the resolved Type into an IndexTemplate
 * whose pattern covers every rolled name.
 */
package com.cloudbees.esr.es.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A common ES index. Can be rolled and have a common name prefix.
 *
 */
public class Index {

    /**
     * <p>ES has per-Index settings and mappings.</p>
     *
     * <p>The per-index settings we define are: shard and replicas count, total fields limit and depth limit.</p>
     *
     * <p>The mapping for an index is the schema for the type it maps. This is held with the class that represents the
     *    type.</p>
     */
    public static class Settings {
        /**
         * Each setting defaults to null, and NON_NULL leaves null settings out of the serialized
         * JSON entirely.
         */
        @JsonProperty("number_of_shards")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer numberOfShards = null;

        @JsonProperty("number_of_replicas")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer numberOfReplicas = null;

        /**
         * The JSON keys are Elasticsearch's dotted setting names, written as literal keys rather
         * than as nested objects.
         */
        @JsonProperty("mapping.total_fields.limit")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer totalFields = null;

        @JsonProperty("mapping.depth.limit")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer depth = null;

        public Settings(Integer numberOfShards, Integer numberOfReplicas, Integer totalFields, Integer depth) {
            this.numberOfShards = numberOfShards;
            this.numberOfReplicas = numberOfReplicas;
            this.totalFields = totalFields;
            this.depth = depth;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Settings{");
            sb.append("numberOfShards=").append(numberOfShards);
            sb.append(", numberOfReplicas=").append(numberOfReplicas);
            sb.append(", totalFields=").append(totalFields);
            sb.append(", depth=").append(depth);
            sb.append('}');
            return sb.toString();
        }
    }


    /**
     * Each constant holds a single SimpleDateFormat that every Index using that period shares.
     * NEVER's empty pattern formats any date as "", which getNameForDate takes to mean no suffix.
     */
    public enum RollPeriod {
        HOURLY("yyyyMMddHH"),
        DAILY("yyyyMMdd"),
        MONTHLY("yyyyMM"),
        NEVER(""),
        HOURLY_WITH_DOTS("yyyy.MM.dd.HH"),
        DAILY_WITH_DOTS("yyyy.MM.dd"),
        MONTHLY_WITH_DOTS("yyyy.MM");


        private DateFormat format;

        RollPeriod(String pattern) {
            format = new SimpleDateFormat(pattern);
            // The zone is fixed to GMT, so the same instant gives the same suffix on every server,
            // whatever its local time zone.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * This returns the shared instance, so any caller formatting with it should synchronize on
         * it as getNameForDate does.
         */
        public DateFormat getFormat() {
            return format;
        }
    }

    /**
     * Settings may be null when built through the three-argument constructor; the template then
     * omits its settings block.
     */
    @JsonProperty
    private Settings settings = null;

    private final String name;

    private final String type;

    private final RollPeriod rollPeriod;

    public Index(String name, RollPeriod rollPeriod, String type) {
        this(name, rollPeriod, null, type);
    }

    public Index(String name, RollPeriod rollPeriod, Settings settings, String type) {
        this.name = name;
        this.type = type;
        this.rollPeriod = rollPeriod;
        this.settings = settings;
    }


    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getNameForDate(final Date date) {
        String dateString;
        // A DateFormat is not thread-safe, and each roll period shares one.
        synchronized (rollPeriod.format) {
            dateString = rollPeriod.format.format(date);
        }
        // For example, name "builds" with DAILY gives "builds-" followed by eight digits in
        // yyyyMMdd form, while NEVER gives "builds" with no dash.
        return name + (dateString.length() > 0 ? "-" + dateString : "");
    }

    @JsonIgnore
    public String getCurrentName() {
        return getNameForDate(new Date());
    }

    @JsonIgnore
    public String getNextName() {
        Date now = new Date();
        // This adds exactly 24 hours. For DAILY that gives the next day's name, for HOURLY the
        // same hour tomorrow, and for MONTHLY it usually gives the current month's name.
        Date tomorrow = new Date(now.getTime() + TimeUnit.DAYS.toMillis(1));
        return getNameForDate(tomorrow);
    }

    public boolean indexes(String type) {
        // The match is an exact, case-sensitive string comparison with the type given at
        // construction.
        return this.type.equals(type);
    }
    
    public RollPeriod getRollPeriod() {
        return rollPeriod;
    }

    @NonNull
    public Type getType() {
        return Type.named(type);
    }

    public IndexTemplate getTemplate() {
        return new IndexTemplate(name, settings, getType());
    }

}
