/*
 * LoganSquare-mapped JSON object read from sub_id, number_id and name; importing it hides
 * java.lang.Number in that file.
 */
package com.pelmevex.app.vo;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A followed number.
 */
@JsonObject
public class Number {
    @JsonField(name = "sub_id")
    int subId;
    @JsonField(name = "number_id")
    int numberId;
    @JsonField
    String name;

    public int getSubId() {
        return subId;
    }

    public int getNumberId() {
        return numberId;
    }

    public String getName() {
        return name;
    }
}
