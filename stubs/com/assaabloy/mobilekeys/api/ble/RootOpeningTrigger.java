package com.assaabloy.mobilekeys.api.ble;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for the Mobile Keys SDK's root opening trigger: passes each opening to the triggers added to it. */
public class RootOpeningTrigger implements OpeningTrigger {
    private final Set<OpeningTrigger> triggers = new CopyOnWriteArraySet<>();

    public void add(OpeningTrigger trigger) {
        triggers.add(trigger);
    }

    public void remove(OpeningTrigger trigger) {
        triggers.remove(trigger);
    }

    @Override
    public void onOpening(OpeningResult result) {
        for (OpeningTrigger trigger : triggers) trigger.onOpening(result);
    }
}
