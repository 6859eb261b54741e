/*
 * Parses a JSON server reply into a list of makeup templates. The constructor lets BaseResponse
 * parse the status and JSON. Only on OK does it read the "templates" array; otherwise the list
 * stays empty.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateListResponse extends BaseResponse
{
    private List<MakeupTemplate> templates = Collections.emptyList();

    public TemplateListResponse(String jsonString) throws IOException, JSONException
    {
        super(jsonString);
        if (this.responseStatus != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        this.templates = TemplateListResponse.parseTemplates(this.json);
    }

    private static List<MakeupTemplate> parseTemplates(final JSONObject json) throws
            JSONException
    {
        // A reply without a "templates" array throws a JSONException, which leaves the
        // constructor.
        final JSONArray array = json.getJSONArray("templates");
        final int size = array.length();
        final List<MakeupTemplate> results = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            // An entry whose MakeupTemplate constructor throws is skipped, so the result can be
            // shorter than the array.
            try {
                final MakeupTemplate template = new MakeupTemplate(array.getJSONObject(i));
                results.add(template);
            } catch (Exception unused) {
                // Ignore
            }
        }

        return results;
    }

    public List<MakeupTemplate> getTemplates()
    {
        return this.templates;
    }
}
