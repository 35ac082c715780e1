/*
 * Builds a SessionEntity from a raw BSON Document when sessions are read, copying _id as text and
 * userId as a string; a missing _id becomes the text "null" through String.valueOf.
 */
package net.risesoft.session;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
public class SessionEntityReadConverter implements Converter<Document, SessionEntity> {

    @Override
    public SessionEntity convert(Document source) {
        SessionEntity entity = new SessionEntity();
        // _id may be stored as an ObjectId or a String
        entity.setId(String.valueOf(source.get("_id")));
        // Document.getString casts the value, so a userId stored as a non-string throws
        // ClassCastException, while a missing field gives null.
        entity.setUserId(source.getString("userId"));
        return entity;
    }

}
