package cn.norvavio.imagetopdf.obj;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Document information of a PDFFile: its /Info dictionary, and the language of its catalog.
 */
public class PDFInfo {
    private Locale locale;
    private String author;
    private String producer;
    private Date creationDate;
    private Date modDate;

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setModData(Date modDate) {
        this.modDate = modDate;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * The entries that are set, as the body of a PDF dictionary. Text goes out as UTF-16BE hex
     * strings, dates as D:yyyyMMddHHmmss.
     */
    public String toDictionary() {
        StringBuilder sb = new StringBuilder();
        appendText(sb, "/Author", author);
        appendText(sb, "/Producer", producer);
        appendDate(sb, "/CreationDate", creationDate);
        appendDate(sb, "/ModDate", modDate);
        return sb.toString();
    }

    private static void appendText(StringBuilder sb, String key, String text) {
        if (text == null)
            return;
        sb.append(key).append(" <FEFF");
        for (char c : text.toCharArray())
            sb.append(String.format("%04X", (int) c));
        sb.append(">\n");
    }

    private static void appendDate(StringBuilder sb, String key, Date date) {
        if (date == null)
            return;
        sb.append(key).append(" (D:").append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date)).append(")\n");
    }
}
