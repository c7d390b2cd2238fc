/*
 * A concrete DualDisplayActivity that adds no behaviour of its own.
 */
package com.caltania.wowmobile.dualdisplay;

public final class ForeverDualDisplayActivity extends DualDisplayActivity {}
