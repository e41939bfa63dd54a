/*
 * Names the function codes held in the top four bits of a message identifier and classifies them
 * as queries or updates.
 */
package org.melnolin.sn.protocol.message;

import javax.annotation.Nullable;

/**
 * Enum containing all supported message protocol flags
 * <p>
 * Mask 0xF000
 */
public enum MessageFlags {
    MID_QUERY_ARG(0x5000),
    MID_QUERY_DESC(0x7000),
    MID_QUERY(0x8000),
    MID_STATUS_EOM(0xC000),
    MID_NORMAL(0x0000),
    MID_UPDATE(0xD000);

    private static final int ID_MASK = 0x03FF;

    public static final int MID_FUNSTA_MASK = 0xF000;

    private final int flag;

    public final int getFlag() {
        return flag;
    }

    MessageFlags(int flag) {
        this.flag = flag;
    }

    /**
     * Keeps only bits 0xF000 and recognises three codes, e.g. 0x7123 gives MID_QUERY_DESC; any
     * other value, including 0x8000 and 0xD000, yields MID_NORMAL.
     */
    public static MessageFlags constructFlags(int value) {
        int val = value & MID_FUNSTA_MASK;

        if (val == MID_QUERY_ARG.getFlag()) {
            return MID_QUERY_ARG;
        }

        if (val == MID_QUERY_DESC.getFlag()) {
            return MID_QUERY_DESC;
        }

        if (val == MID_STATUS_EOM.getFlag()) {
            return MID_STATUS_EOM;
        }

        return MID_NORMAL;
    }

    public static boolean isQuery(@Nullable MessageFlags flag) {
        return flag != null && (flag == MID_QUERY_ARG || flag == MID_QUERY_DESC || flag == MID_QUERY);
    }

    public static boolean isQueryDesc(@Nullable MessageFlags flag) {
        return flag != null && flag == MID_QUERY_DESC;
    }

    /**
     * Plain and end-of-message status messages count as updates alongside MID_UPDATE; null gives
     * false.
     */
    public static boolean isUpdate(@Nullable MessageFlags flag) {
        return flag != null && (flag == MID_UPDATE || flag == MID_NORMAL || flag == MID_STATUS_EOM);
    }
}
