/*
 * Public class that exposes the static sequence helpers inherited through SequenceOps and the
 * package-private classes above it.
 */
package util.sequence;

public abstract class SequenceBase extends SequenceOps {
}
