/*
 * Data class that LoganSquare fills from one server JSON object. Keys such as number_id, last_seen
 * and next_autoquery map onto camelCase fields, and unnamed keys use the field name as it is. The
 * times and the picture stay as the strings the server sent. Its simple name clashes with
 * android.util.Log, so a file using both must qualify one of them.
 */
package com.pelmevex.app.vo;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One query result of a number, as the server sends it.
 */
@JsonObject
public class Log {
    @JsonField
    String name;
    @JsonField(name = "number_id")
    int numberId;
    @JsonField
    String number;
    @JsonField
    String status;
    @JsonField(name = "last_seen")
    String lastSeen;
    @JsonField
    String picture;
    @JsonField(name = "next_autoquery")
    String nextAutoquery;

    public String getName() {
        return name;
    }

    public int getNumberId() {
        return numberId;
    }

    public String getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getPicture() {
        return picture;
    }

    public String getNextAutoquery() {
        return nextAutoquery;
    }
}
