package series.objects;

/**
 * A series news feed: the series name as the news site lists it, and its feed URL.
 */
public class News {

	private String nome = "";
	private String url = "";

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
