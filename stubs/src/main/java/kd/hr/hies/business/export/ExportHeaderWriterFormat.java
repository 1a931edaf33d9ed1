/* Stand-in for the HR import/export app: the header block of one entity in an export sheet, with the blocks after it. */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {

    private final String enityName;
    private int startColNumber;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final Collection<ExportHeaderWriterFormat> next = new ArrayList<>();

    public ExportHeaderWriterFormat(String enityName, int startColNumber) {
        this.enityName = enityName;
        this.startColNumber = startColNumber;
    }

    public String getEnityName() {
        return enityName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public Collection<ExportHeaderWriterFormat> getNext() {
        return next;
    }
}
