// Stand-in for Firebase JobDispatcher's Job and its Builder (not served here): the service to run, its tag, extras and trigger.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Carries the service class, tag, extras and trigger of a scheduled job; build() here checks
 * nothing, unlike the library's builder, which validates the job first.
 */
public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;
    private final Trigger trigger;

    Job(Class<? extends JobService> service, String tag, Bundle extras, Trigger trigger) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
        this.trigger = trigger;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    Trigger getTrigger() {
        return trigger;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private Trigger trigger = Trigger.NOW;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(service, tag, extras, trigger);
        }
    }
}
