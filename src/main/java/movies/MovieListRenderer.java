package movies;

import TorlaLia.CenteredColumnTransparentBold;

/**
 * Table cells of the Movie Manager and Movie Cataloguer: bold white text on half-transparent
 * black, readable over the background image.
 */
public class MovieListRenderer extends CenteredColumnTransparentBold {

	static final long serialVersionUID = 43250971215465052L;
}
