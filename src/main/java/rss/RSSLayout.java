/*
 * Builds an HTML page for a feed in a StringBuilder. doLayout renders every item under a header
 * when id is -2, and otherwise only the item at index id. Colors come from the background_color
 * preference and the look-and-feel, converted to #rrggbb strings. The font and show_images
 * preferences shape the text and images. Feed fields placed in attributes or text go through
 * escapeHtml, while news text is inserted as HTML.
 */
package rss;

import Objects.Feed;
import Objects.NewsItems;

import net.sf.nimrod.NimRODLookAndFeel;

import core.UI;

import java.awt.Color;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import utilities.ImageUtils;

public class RSSLayout{

    /**
     * Each call appends to this one builder, so calling doLayout twice on one instance returns
     * both pages joined.
     */
    final StringBuilder testo = new StringBuilder();
    Color selectedColor = new Color(UI.node.getInt("background_color",NimRODLookAndFeel.getWhite().getRGB()));
    /**
     * Masking to 24 bits and setting bit 24 forces seven hex digits, and dropping the first keeps
     * six with leading zeros: 0x0000FF becomes 10000ff, then #0000ff.
     */
    final String bgcolor = "#"+Integer.toHexString(selectedColor.getRGB() & 0x00ffffff | 0x1000000).substring(1);
    final String bgcolor2 = "#"+Integer.toHexString(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0x00ffffff | 0x1000000).substring(1);


    public StringBuilder doLayout(Feed rss1, int id) {

        try {

            int bri = ImageUtils.getBrightness(selectedColor);

            String bgcolor_dark = "";

            // A brightness at or below 130 gets a color two steps brighter, and anything above
            // gets one two steps darker; this color is used for item borders and footer text.
            if (bri <= 130) {
                bgcolor_dark = "#"+Integer.toHexString(selectedColor.brighter().brighter().getRGB() & 0x00ffffff | 0x1000000).substring(1);
            }
            else {
                bgcolor_dark = "#"+Integer.toHexString(selectedColor.darker().darker().getRGB() & 0x00ffffff | 0x1000000).substring(1);
            }

            ArrayList<NewsItems> Raccolta = rss1.getRaccolta();

            // The value -2 selects the full-feed page; any other id is read as an index into the
            // item list.
            if(id ==-2) {

                String directory = System.getProperty("user.home");
                // This is the fallback image for item images that fail to load.
                URL allegatourl = new URL("file://"+directory+"/FeedTurtle/allegato.png");
                String dataf="";
                try{
                    SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
                    // A date that cannot be formatted leaves dataf empty, and the header then
                    // shows only the item count.
                    dataf = f.format(rss1.getFeed_pubDate());
                }catch(Exception e){
                }

                URL logourl = new URL("file://"+directory+"/FeedTurtle/Home.png");

                // The header shows the logo linked to the feed source, falling back to Home.png on
                // a load error, then the title and the number of items.
                String immcode = "<p align=\"center\"><a href=\"" + escapeHtml(rss1.getFeed_sourceLink()) + "\" ><img src=\"" +"  "+ escapeHtml(rss1.getLogo_link()) + "\" alt=\"Home\" border=\"0\" onError=\"src='"+logourl+"';\"></a>" +
                        "<b><font face=\"Arial\" size=\"5\" color=\"" + bgcolor2 + "\"><br> " + escapeHtml(rss1.getFeed_title()) + "</font></b>"+"<br>"+
                        "<font face=\"Arial\" size=\"2\" color=\"" + bgcolor + "\">" + Raccolta.size() + " news found "+  " - "+ dataf+ "</font>" + "</p>";

                testo.append("<html><head><base href=\"" + escapeHtml(rss1.getFeed_sourceLink()) + "\" target=\"_self\" />"+
                        "<style type=\"text/css\">  #s{float:left;} #d{clear:both;} #date{float:right;} "+
                        "#footer{font-family:arial; font-weight:bold; font-size:12px; color:"+bgcolor_dark+"; margin-bottom:5px;} "+
                        "#news{text-decoration:none; font-size:20px; color:" + bgcolor2 + "; font-weight:bold; } "+

                        "#div_news{border-top:3px solid; border-color:"+bgcolor_dark+"; padding:5px; padding-top:10px;}  "+

                        "#testo{font-family:"+UI.node.get("font_style","SansSerif")+"; font-size:" + UI.node.getInt("font_size",16) + "px;}</style>"+
                        "</head><body link=\"" + bgcolor2 + "\" alink= \"" + bgcolor2 + "\" vlink= \"" + bgcolor2 + "\" bgcolor=\"" + bgcolor + "\" text=\"#"+ Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff | 0x1000000).substring(1) +"\">" +
                        immcode);//Intestazione


                // When this preference is true, item images become ATTACHMENT links instead of
                // inline img tags.
                boolean hide_images = UI.node.getBoolean("show_images", false);

                for (NewsItems i : Raccolta) {

                    String data="";

                    try{

                        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
                        data = f.format(i.getPubDate());

                    }catch(Exception ee){

                        data ="";

                    }

                    // The item number shown is getID plus one; the link and title are escaped, but
                    // the news text is appended as given.
                    testo.append("<div id=\"div_news\"><span><a id=\"news\"  href=\"" + escapeHtml(i.getNewsLink()) + "\">"+(i.getID()+1)+" - " + escapeHtml(i.getNewsTitle()) + "</a></span></br></br><font id=\"testo\">" +i.getNewsText() + "</b></i></font></br>");

                    String link = i.getImageLink();

                    if(!hide_images){

                        if(link!= null)
                        {
                            testo.append("<a href=\""+escapeHtml(link)+"\"><img  src=\""+escapeHtml(link)+"\" border=\"0\" onError=\"this.src='"+allegatourl+"';\"></a></br>");
                        }
                    }
                    else{

                        if(link!= null)
                        {
                            testo.append("<a id=\"footer\" href=\""+escapeHtml(link)+"\">ATTACHMENT</a>");
                        }
                    }

                    String categoria = i.getCategories().toString();

                    // An empty category collection prints as [] and is shown as an empty category.
                    if(categoria.equals("[]"))
                        categoria ="";

                  //Separatore tra le notizie con la relativa data di pubblicazione

                    testo.append("<div style=\"clear:both\";></br></div>"+
                            "<div id=\"footer\"><div id=\"s\">Author: "+escapeHtml(i.getSourceDesk())+"</div>"+
                            "<font id=\"date\">"+data+"</font>"+
                            "<div id=\"d\" ><font id=\"sub\">Category: "+escapeHtml(categoria)+"</font></div>"+

                            "</div>" +
                            "<div style=\"clear:both\";></div>" +
                            "</div>");
                }
                testo.append("</body></html>");

            }

            else {

                // The single-item page has no stylesheet, just the item's title link, its text in
                // a paragraph styled from the font preferences, and its image or attachment link.
                testo.append("<html><head><base href=\"" + escapeHtml(rss1.getFeed_sourceLink()) + "\" target=\"_self\" /></head>");

                testo.append("<body link=\"" + bgcolor2 + "\" alink= \"" + bgcolor2 + "\" vlink= \"" + bgcolor2 + "\" bgcolor=\"" + bgcolor + "\" text=\"#"+ Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff | 0x1000000).substring(1) +"\">");

                URL allegatourl = new URL("file://" + UI.programFolder + "allegato.png");
                // An id outside the list throws here; the exception is swallowed below, and the
                // builder is returned holding only the head and the body opening.
                testo.append("<a style=\" text-decoration: none\" href=\"" + escapeHtml(Raccolta.get(id).getNewsLink()) + "\"><font size=\"4\" color=\"" + bgcolor2 + "\">" + (Raccolta.get(id).getID()+1) +" - "+ escapeHtml(Raccolta.get(id).getNewsTitle()) + "</font></a></br></br>");
                testo.append("<p style=\"font-family:"+UI.node.get("font_style","SansSerif")+"; font-size:"+UI.node.getInt("font_size",16)+"px;\">" + Raccolta.get(id).getNewsText() + "</p></br>");//testo della notizia

                String immagine = Raccolta.get(id).getImageLink();

                if(!UI.node.getBoolean("show_images", false)) {
                    if(immagine!= null)
                    {

                            testo.append("<a href=\""+escapeHtml(immagine)+"\"><img  src=\""+escapeHtml(immagine)+"\" border=\"0\" onError=\"this.src='"+allegatourl+"';\"></a></br></br>");
                    }
                }

                else if(immagine!= null) testo.append("<a href=\""+escapeHtml(immagine)+"\"><font face=\"arial\" size=\"1\" color=\""+bgcolor2+"\">ATTACHMENT</font></a></br></br>");

                testo.append("</body>");


            }

        } catch (Exception e) {
        }

        // Any exception inside doLayout is ignored, so the result may be a partial page.
        return testo;
    }

    /** Feed text as HTML text, so "a<b" becomes "a&lt;b"; the news text itself is HTML and stays as it is. */
    private static String escapeHtml(String s) {
        // A null argument becomes the text null, since String.valueOf turns null into that string.
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
