/*
 * Spring Data repository for Word; findByText is derived into a query matching the text field
 * exactly.
 */
package net.risesoft.y9public.repository;

import java.util.List;

import net.risesoft.y9public.entity.Word;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WordRepository extends MongoRepository<Word, String> {

    List<Word> findByText(String text);

}
