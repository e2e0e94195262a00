/*
 * Function object that ignores its Check and always returns null.
 */
package com.caltevio.speaker.setup

internal object WizardItemDefault : (Check) -> Nothing? {
    override fun invoke(check: Check): Nothing? = null
}
