// Stands in for a MongoDB server: mongo-java-server's in-memory backend on localhost, no authentication.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStub {

    public static void main(String[] args) throws InterruptedException {
        new MongoServer(new MemoryBackend()).bind("localhost", Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

}
