/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package net.calrora.client.utils.viewers.mylistview.internal;

public class FlingPaneBehavior {
}
