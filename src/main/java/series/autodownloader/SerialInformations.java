/*
 * Plain mutable holder for one series' settings: a set of string fields (provider, torrent, id,
 * subtitles provider, subfolder, filter, torr1 to torr3, serial name) and three boolean flags,
 * each read and written through a getter and setter that copy the value with no checks. The fields
 * have package access, so classes in series.autodownloader can also read and write them directly.
 */
package series.autodownloader;

public class SerialInformations {
	String provider;
	String torrent;
	String id_serie;
	String subsProvider;
	String subfolder;
	String filter;
	String torr1;
	String torr2;
	String torr3;
	/**
	 * These flags default to false until their setters are called; the string fields default to
	 * null.
	 */
	boolean hdyes;
	boolean ldyes;
	boolean webdlyes;
	String serial_name;



	public String getTorr1() {
		return torr1;
	}
	public void setTorr1(String torr1) {
		this.torr1 = torr1;
	}
	public String getTorr2() {
		return torr2;
	}
	public void setTorr2(String torr2) {
		this.torr2 = torr2;
	}
	public String getTorr3() {
		return torr3;
	}
	public void setTorr3(String torr3) {
		this.torr3 = torr3;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getTorrent() {
		return torrent;
	}
	public void setTorrent(String torrent) {
		this.torrent = torrent;
	}
	public String getId_serie() {
		return id_serie;
	}
	/**
	 * No this prefix is needed here because the parameter name differs from the field name.
	 */
	public void setId_serie(String idSerie) {
		id_serie = idSerie;
	}
	public String getSubsProvider() {
		return subsProvider;
	}
	public void setSubsProvider(String subsProvider) {
		this.subsProvider = subsProvider;
	}
	public String getSubfolder() {
		return subfolder;
	}
	public void setSubfolder(String subfolder) {
		this.subfolder = subfolder;
	}
	public boolean isHdyes() {
		return hdyes;
	}
	public void setHdyes(boolean hdyes) {
		this.hdyes = hdyes;
	}
	public boolean isLdyes() {
		return ldyes;
	}
	public void setLdyes(boolean ldyes) {
		this.ldyes = ldyes;
	}
	public String getSerial_name() {
		return serial_name;
	}
	public void setSerial_name(String serialName) {
		serial_name = serialName;
	}
	public boolean isWebdlyes() {
		return webdlyes;
	}
	public void setWebdlyes(boolean webdlyes) {
		this.webdlyes = webdlyes;
	}

}
