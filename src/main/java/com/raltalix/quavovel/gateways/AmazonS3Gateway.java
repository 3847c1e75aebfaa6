package com.raltalix.quavovel.gateways;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.raltalix.quavovel.synchro.AsyncCallback;

import java.io.File;

/**
 * Uploads files to the single fixed S3 bucket and reports back the public URL of the stored
 * object.
 */
public class AmazonS3Gateway {

    private static final String BUCKET_NAME = "quavovel";

    /**
     * Returns at once; the result arrives later through callback, either notifyComplete with the
     * URL or notifyError.
     */
    public static void upload(Context context, final File srcFile, final File tgtFilePath, final AsyncCallback<String> callback) {

        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.EU_WEST_1
        );

// Create an S3 client
        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);

        TransferUtility transferUtility = new TransferUtility(s3, context);

        // The target path is used as the object key, so "a/b.jpg" is stored under key "a/b.jpg".
        TransferObserver observer = transferUtility.upload(
                BUCKET_NAME,     /* The bucket to upload to */
                tgtFilePath.getPath(), /* The key for the uploaded object */
                srcFile        /* The file where the data to upload exists */
        );

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onError(int id, Exception e) {
                callback.notifyError(e);
            }

            // Progress updates are ignored; the callback only ever hears about completion or
            // error.
            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Other states, such as paused or canceled, call back neither way, so a caller
                // waiting on the callback gets no answer.
                if (TransferState.COMPLETED == state) {
                    // Rebuilds the key as parent + "/" + name. For "a/b.jpg" the URL ends in
                    // "/quavovel/a/b.jpg". A path with no parent gives "null/b.jpg".
                    String retval = "https://s3-eu-west-1.amazonaws.com/"+BUCKET_NAME+"/"+tgtFilePath.getParent()+"/"+tgtFilePath.getName();
                    callback.notifyComplete(retval);
                }
            }

        });

    }

}
