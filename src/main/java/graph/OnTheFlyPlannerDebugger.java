/*
 * Declares an empty class in the graph package, with no members.
 */
package graph;

public class OnTheFlyPlannerDebugger {
}
