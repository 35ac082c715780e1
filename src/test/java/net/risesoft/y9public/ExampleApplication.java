/*
 * Starts the Spring Boot context and saves each non-option command-line argument as a new Word. It
 * then prints the Words whose text equals the first argument, the index info of the Word
 * collection and the id and user id of every stored session. The try-with-resources closes the
 * context once printing ends. The tests also boot this class as their application configuration.
 */
package net.risesoft.y9public;

import java.util.List;

import net.risesoft.session.SessionEntity;
import net.risesoft.y9public.entity.Word;
import net.risesoft.y9public.repository.WordRepository;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            List<String> words = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            WordRepository repository = context.getBean(WordRepository.class);
            words.forEach(word -> repository.save(new Word(null, word)));
            // Fetched by the bean name mongoTemplate4Public, so the lookup fails if no bean has
            // that name.
            MongoTemplate template = context.getBean("mongoTemplate4Public", MongoTemplate.class);
            // words.get(0) throws IndexOutOfBoundsException when no non-option argument was given.
            System.out.println(repository.findByText(words.get(0)));
            System.out.println(template.indexOps(Word.class).getIndexInfo());
            template.findAll(SessionEntity.class).forEach(s -> System.out.println(s.getId() + " " + s.getUserId()));
        }
    }

}
