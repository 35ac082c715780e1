/*
 * Mongo document holding one word; a null id lets MongoDB assign one on save.
 */
package net.risesoft.y9public.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public record Word(@Id String id, String text) {
}
