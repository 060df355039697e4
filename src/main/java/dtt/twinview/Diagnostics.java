package dtt.twinview;

/**
 * The diagnostics view that ClientThread can be handed; nothing creates one yet.
 */
public class Diagnostics {
}
