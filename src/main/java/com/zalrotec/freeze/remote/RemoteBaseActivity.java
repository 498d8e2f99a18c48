/*
 * Abstract subclass of BaseScreen that adds no members of its own.
 */
package com.zalrotec.freeze.remote;

import app.BaseScreen;

public abstract class RemoteBaseActivity extends BaseScreen {

}
