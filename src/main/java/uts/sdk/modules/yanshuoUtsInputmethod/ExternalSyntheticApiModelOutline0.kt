package uts.sdk.modules.yanshuoUtsInputmethod

/**
 * Forwards to the service's switchToNextInputMethod and returns its result unchanged.
 */
public object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun m(yanshuoInputMethodService: YanshuoInputMethodService, onlyCurrentIme: Boolean): Boolean {
        return yanshuoInputMethodService.switchToNextInputMethod(onlyCurrentIme)
    }
}
