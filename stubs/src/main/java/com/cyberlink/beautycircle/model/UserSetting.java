// Replaces the BeautyCircle model: a user's privacy settings.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class UserSetting extends Model {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
