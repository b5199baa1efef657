/*
 * Walks the given regime on a background thread and asks the image store to preload any missing
 * pictures. It first handles the body image of each scheduled group's region, keyed by its general
 * and specific IDs, then each image ID of every exercise from uniqueExercises. Images the store
 * reports as already present are skipped, so running it again only requests absent ones.
 */
package com.jalderex.bts;

import android.os.AsyncTask;

import com.jalderex.bts.model.BodyRegion;
import com.jalderex.bts.model.Exercise;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.ImageStore;

/**
 * Carries out the task of preloading all the image data based on the current regime
 */
public class ImagePreloadTask extends AsyncTask<Void,Void,Void>{

    private ImageStore mImageStore;
    private Regime mRegime;

    public ImagePreloadTask(ImageStore imageStore, Regime regime){
        mImageStore = imageStore;
        mRegime = regime;
    }

    @Override
    protected Void doInBackground(Void... params) {

        for (ScheduledGroup group : mRegime.getScheduledGroups()){
            BodyRegion region = group.getGroup().getBodyRegion();

            if(!mImageStore.hasBodyImage(region.getGeneralID(), region.getSpecificID())){
                mImageStore.preloadBodyImage(region.getGeneralID(), region.getSpecificID());
            }
        }

        for (Exercise exercise : mRegime.uniqueExercises()){
            for (int imageID : exercise.getImageIDs()) {
                if (!mImageStore.hasImage(imageID)) {
                    mImageStore.preloadImage(imageID);
                }
            }
        }

        return null;
    }
}
