package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the user's answer to the auto-update offer (the NewVersionDialog answer code).
 */
public class AutoUpdateEvent extends Event {

    public AutoUpdateEvent(int answer) {
        // Type 27 with a single field, "answer", holding the dialog's answer code.
        super(27, answerData(answer));
    }

    private static Map answerData(int answer) {
        Map data = new HashMap(1);
        data.put("answer", answer);
        return data;
    }
}
