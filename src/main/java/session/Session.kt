package session

/** The caller's request whose state is saved under its id. */
interface Request {
    fun id(): String

    fun currentState(): Any?
}

class Table {
    @JvmField val states = HashMap<String, Any>()
}

class Registry {
    @JvmField val table = Table()
}

/** Keeps the saved states; [flush] writes the registry's table when it is dirty. */
class Session {
    @JvmField val registry = Registry()
    @JvmField var dirty = false
    @JvmField var saved: Map<String, Any> = emptyMap()

    fun flush() {
        if (dirty) {
            saved = HashMap(registry.table.states)
            dirty = false
        }
    }
}

class Entry(@JvmField val session: Session) {
    @JvmField var key: String? = null
}

/** Owns one entry of [session], made when first asked for. */
class Owner(session: Session) {
    @JvmField val holder = lazy { Entry(session) }
}
