package util.sequence;

/**
 * Adds nothing of its own; it is only a link in the inheritance chain.
 */
abstract class SequenceRoot extends SequenceBuilders {
}
