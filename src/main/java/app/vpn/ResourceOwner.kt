package app.vpn

/** Holder of a [ResourceKey] in an owner registry (a map from key to owner); only the owner releases it. */
class ResourceOwner

/** A resource that one [ResourceOwner] at a time may hold. */
class ResourceKey
