package samples.hibernate;

/**
 * A row of a dependency table: the client value may be chosen only together with its
 * server value (a sample subtype with its sample type). Hibernate sets both fields.
 */
public final class Dependency {

    private Persistent server;
    private Persistent client;

    public Persistent getClient() {
        return client;
    }
}
