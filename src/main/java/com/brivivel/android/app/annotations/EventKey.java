package com.brivivel.android.app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifies the event id used by the social RPC calls.
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface EventKey {
}
