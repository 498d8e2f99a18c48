package app;

/**
 * Common base of RemoteBaseActivity and RemoteBaseFragment. Neither they nor anything else calls
 * a member of it, so it holds none.
 */
public abstract class BaseScreen {
}
