package com.pelmevex.app.vo;

/**
 * A country: region code (text), name (detail) and dial code (rank).
 */
public class ContactInfo {
    private final String text;
    private final String detail;
    private final int rank;

    public ContactInfo(String text, String detail, int rank) {
        this.text = text;
        this.detail = detail;
        this.rank = rank;
    }

    public String getText() {
        return text;
    }

    public String getDetail() {
        return detail;
    }

    public int getRank() {
        return rank;
    }
}
