/*
 * Checks how a party's master volume moves each member's own volume through that member's
 * RenderingControl. member() builds every member with a 0–100 range, and Speaker records whatever
 * the party writes, so each test reads the result straight from it.
 */
package com.sonyericsson.dlna.partycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PartyEntityTest {

    /** A speaker's RenderingControl: keeps what the party sets. */
    private static class Speaker implements DlnaDmcRcEx {
        /**
         * Starts at -1, outside the 0–100 range member() sets, so it can't pass for a value the
         * party wrote.
         */
        int mVolume = -1;
        boolean mMute;

        @Override
        public int getVolume(String channel) {
            return mVolume;
        }

        @Override
        public int setVolume(String channel, int volume) {
            mVolume = volume;
            return 0;
        }

        @Override
        public int getMute(String channel) {
            // Mute travels as an int here: 1 when muted, 0 otherwise.
            return mMute ? 1 : 0;
        }

        @Override
        public int setMute(String channel, boolean mute) {
            mMute = mute;
            return 0;
        }
    }

    /**
     * Builds a member the party may control, wired to rc and reporting the given volume within
     * 0–100 in steps of 1; the proportional moves in the tests are measured against these bounds.
     */
    private static DmrEntity member(Speaker rc, int volume) {
        DmrEntity dmr = new DmrEntity();
        dmr.mDlnaDmcRc = rc;
        dmr.mCanControlVolume = true;
        dmr.mVolume = volume;
        dmr.mMinVolume = 0;
        dmr.mMaxVolume = 100;
        dmr.mStepVolume = 1;
        return dmr;
    }

    @Test
    public void masterVolume_movesEveryMemberByTheSameShare() {
        Speaker singerRc = new Speaker();
        Speaker listenerRc = new Speaker();
        PartyEntity party = new PartyEntity();
        party.mSinger = member(singerRc, 40);
        party.setListenerList(Arrays.asList(member(listenerRc, 80)));
        assertEquals(50, party.getPartyInfo().getMasterVolume());

        // Up from 50 to 75 takes half of the range left: 40 -> 70, 80 -> 90.
        party.setMasterVolume(75);
        // The singer gains 30 of its 60 to spare and the listener 10 of its 20: the same half for
        // each.
        assertEquals(70, singerRc.mVolume);
        assertEquals(90, listenerRc.mVolume);
        assertEquals(75, party.getPartyInfo().getMasterVolume());

        // Down to 0 mutes everyone.
        party.setMasterVolume(0);
        assertTrue(singerRc.mMute);
        assertTrue(listenerRc.mMute);
    }

    @Test
    public void masterVolumeDown_scalesMembersDown() {
        Speaker singerRc = new Speaker();
        PartyEntity party = new PartyEntity();
        party.mSinger = member(singerRc, 40);

        // Down from 50 to 25 gives up half: 40 -> 20.
        party.setMasterVolume(25);
        // Going down scales the current volume itself: 40 × 25 / 50 = 20.
        assertEquals(20, singerRc.mVolume);
    }
}
