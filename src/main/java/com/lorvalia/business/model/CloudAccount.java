/*
 * Holds one cloud account's user, web app, company and URL details. It is built either from a user
 * name and display name plus fixed placeholder text, or from a JSON object whose full text is kept
 * in accountInfo. The logo stays a string until getCompanyLogo turns it into a Bitmap; the static
 * overload decodes any given string the same way.
 */
package com.lorvalia.business.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudAccount {
    public String userName;
    public String webAppName;
    public String accountInfo;
    public String companyName;
    public String companyLogo;
    public String url;
    /**
     * Sets url, accountInfo and companyName to literal placeholder strings and leaves companyLogo
     * null, so getCompanyLogo returns null for accounts built here.
     */
    public CloudAccount(String uname, String displayName){
        userName = uname;
        webAppName = displayName;
        url="url";
        accountInfo = "accountInfo";
        companyName = "companyName";
        companyLogo = null;
    }
    /**
     * Each field is read only if its key is present, so a missing key leaves that field null; any
     * JSONException from getString propagates to the caller.
     */
    public CloudAccount(JSONObject json) throws JSONException {
        accountInfo = json.toString();
        if (json.has("username")){
            userName = json.getString("username");
        }
        if (json.has("url")){
            url = json.getString("url");
        }
        if (json.has("webAppName")){
            webAppName = json.getString("webAppName");
        }
        if (json.has("companyName")){
            companyName = json.getString("companyName");
        }
        if (json.has("companyLogo")){
            companyLogo = json.getString("companyLogo");
        }
    }
    @Nullable
    public Bitmap getCompanyLogo(){
        if(companyLogo == null || companyLogo.isEmpty()){
            return null;
        }
        try {
            // The case-insensitive pattern strips prefixes such as "data:image/png;base64,"
            // wherever they occur. Text without one passes unchanged. Bad Base64 or unreadable
            // image bytes end in null, through either the catch or BitmapFactory.
            Pattern pattern = Pattern.compile("data:image\\/[a-z]*;base64,", Pattern.CASE_INSENSITIVE);
            String img = pattern.matcher(companyLogo).replaceAll("");
            byte[] decodedStrings = Base64.decode(img.getBytes(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedStrings, 0,
                    decodedStrings.length);
            return decodedByte;
        }catch (Exception e){
            return null;
        }
    }
    @Nullable
    public static Bitmap getCompanyLogo(String companyLogoImg){
        if(companyLogoImg == null || companyLogoImg.isEmpty()){
            return null;
        }
        try {
            Pattern pattern = Pattern.compile("data:image\\/[a-z]*;base64,", Pattern.CASE_INSENSITIVE);
            String img = pattern.matcher(companyLogoImg).replaceAll("");
            byte[] decodedStrings = Base64.decode(img.getBytes(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedStrings, 0,
                    decodedStrings.length);
            return decodedByte;
        }catch (Exception e){
            return null;
        }
    }
}
