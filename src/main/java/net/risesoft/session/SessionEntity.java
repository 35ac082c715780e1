/*
 * Mongo document of a session that keeps only its id and user id; SessionEntityReadConverter
 * builds it from the stored BSON, so any type of _id ends up as a string.
 */
package net.risesoft.session;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class SessionEntity {

    @Id
    private String id;

    private String userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
