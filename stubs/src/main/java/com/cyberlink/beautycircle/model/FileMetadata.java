// Replaces the BeautyCircle model: metadata sent along with an uploaded file.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class FileMetadata extends Model {
    public Integer width;
    public Integer height;
    public Long fileSize;
}
