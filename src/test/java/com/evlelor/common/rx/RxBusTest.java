/*
 * Checks that the shared RxBus delivers a post to every listener registered under the post's tag,
 * in registration order. It also checks that unregistering a key removes all of that key's
 * listeners, across every tag.
 */
package com.evlelor.common.rx;

import static org.junit.Assert.assertEquals;

import com.evlelor.common.rx.bus.RxBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RxBusTest {

    @Test
    public void deliversByTagToEveryListenerAndUnregistersAKeyWhole() {
        RxBus bus = RxBus.getInstance();
        List<String> got = new ArrayList<>();
        Object first = new Object();
        bus.register(first, "flyMsgLaya", (RxBus.RxBusListener<String>) e -> got.add("first:" + e));
        bus.register(first, "vipthinkCourse", (RxBus.RxBusListener<String>) e -> got.add("course:" + e));
        bus.register("second", "flyMsgLaya", (RxBus.RxBusListener<String>) e -> got.add("second:" + e));

        bus.post("a", "flyMsgLaya");
        // After this, first hears neither tag, so "b" reaches only second and "c" reaches no one.
        bus.unregister(first);
        bus.post("b", "flyMsgLaya");
        bus.post("c", "vipthinkCourse");
        bus.unregister("second");

        assertEquals(List.of("first:a", "second:a", "second:b"), got);
    }
}
