/*
 * Holds a pending call's reply; while it is null, errors sent to it are dropped.
 */
package bridge

import corebridge.ResultCallback

class ReplyHolder {
    @JvmField var result: ResultCallback? = null
}
