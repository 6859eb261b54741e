// Replaces the maker's JobIntentService variant: a support-library JobIntentService base for the app's background jobs.
package android.support.v4.app;

public abstract class PfSafeJobIntentService extends JobIntentService {
}
