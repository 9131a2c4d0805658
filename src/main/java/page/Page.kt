package page

/** A page's operation, complete once none of its effects runs. */
class Page {
    @JvmField val running = HashSet<AnimationEffect>()
    @JvmField var isComplete = false

    fun complete(effect: AnimationEffect) {
        running.remove(effect)
        if (running.isEmpty()) isComplete = true
    }
}

class EffectInfo(@JvmField val operation: Page)

/** An effect that runs on [page] from its creation. */
class AnimationEffect(page: Page) {
    @JvmField val info = EffectInfo(page)

    init {
        page.running.add(this)
    }
}
