/*
 * Gson reads the "items" list; the Simple XML @Root annotation names the element for XML mapping.
 */
package elronex.view.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import org.simpleframework.xml.Root;

@Root(name = "akis")
public class ProgramListResponse {
    @SerializedName("items")
    private List<ProgramItem> items;

    public List<ProgramItem> getItems() {
        return items;
    }
}
