package app.common

/** A mutable box for one value shared between lambdas. */
class Holder(@JvmField var value: Any?)
