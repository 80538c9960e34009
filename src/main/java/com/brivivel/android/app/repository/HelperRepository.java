/*
 * Holds one instance each of the briefcase, keen and reminder helpers, handed in by the injector,
 * so callers need only this singleton; the public final fields are set once in the constructor.
 */
package com.brivivel.android.app.repository;

import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The helpers that screens and adapters reach through one injected object.
 */
@Singleton
public class HelperRepository {

    public final BriefcaseHelper briefcaseHelper;
    public final KeenHelper keenHelper;
    public final ReminderHelper reminderHelper;

    @Inject
    public HelperRepository(BriefcaseHelper briefcaseHelper,
                            KeenHelper keenHelper,
                            ReminderHelper reminderHelper) {
        this.briefcaseHelper = briefcaseHelper;
        this.keenHelper = keenHelper;
        this.reminderHelper = reminderHelper;
    }
}
