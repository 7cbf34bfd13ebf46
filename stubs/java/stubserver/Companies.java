// Stand-in server (see StubServer): the taxi companies, the operators' own pages (phone, mail, site, tariffs).
package stubserver;

final class Companies {

    private final StubServer server;

    Companies(StubServer server) {
        this.server = server;
    }

    void register() {
    }
}
