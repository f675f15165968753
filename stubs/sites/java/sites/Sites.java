package sites;

/** Every site the sites server answers; each area adds its handlers here. */
public final class Sites {
    private Sites() {
    }

    public static final Site[] ALL = {
        new AppSite(),
        new BrowserPagesSite(),
        new LastFmSite(),
        new GiantBombSite(),
        new EurogamerSite(),
        new TVRageSite(),
        new TheTVDBSite(),
        new SeriesNewsSite(),
        new TelevisionTunesSite(),
        new TheMovieDbSite(),
        new ItasaSite(),
        new SubsfactorySite(),
        new Addic7edSite(),
        new TorrentsSite(),
        new FeedSite(),
    };
}
