package enums

/** Enums are stored as ordinal + 1, with 0 for none. */
object Ordinals {
    @JvmStatic fun of(type: Int) = type - 1
}
