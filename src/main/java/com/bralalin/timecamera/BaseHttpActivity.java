package com.bralalin.timecamera;

/**
 * Base of the screens that may talk to the network; it adds nothing to BaseActivity yet.
 */
public abstract class BaseHttpActivity extends BaseActivity {
}
