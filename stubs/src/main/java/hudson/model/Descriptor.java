/*
 * Stand-in for Jenkins core's hudson.model.Descriptor: no members are called.
 */
package hudson.model;

/**
 * Empty, and T is unbounded, whereas Jenkins core bounds T by Describable.
 */
public abstract class Descriptor<T> {
}
