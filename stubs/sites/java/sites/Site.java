package sites;

/** One outside web site of the sites replacement server: the hosts it answers and its answers. */
public interface Site {
    String[] hosts();

    /** The answer to one request; null = 404. */
    Reply answer(Request r) throws Exception;
}
