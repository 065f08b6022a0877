/*
 * Shows a battery icon for levels 0 to 3 in the activity's battery image view and clears the image
 * for any other value. SetBatareyState redraws only when the level differs from the last one set.
 */
package com.syvador.velograph_ii;

import android.widget.ImageView;

public class BatareyStateSwitcher {
    /**
     * Starts at -1, so the first call with any level from 0 to 3 redraws.
     */
    private int curr_state = -1;
    public ImageView BatareyView;
    BatareyStateSwitcher (VelographII_act parent)
    {
        BatareyView = (ImageView)parent.findViewById(R.id.imageView_battery);
        BatareyView.setImageBitmap(null);
    }
    public void SetBatareyState(int new_state)
    {
        if (curr_state != new_state)
        {
            curr_state = new_state;
            switch (curr_state)
            {
                case 3:
                    BatareyView.setImageResource(R.drawable.batareys_lev3);
                    break;
                case 2:
                    BatareyView.setImageResource(R.drawable.batareys_lev2);
                    break;
                case 1:
                    BatareyView.setImageResource(R.drawable.batareys_lev1);
                    break;
                case 0:
                    BatareyView.setImageResource(R.drawable.batareys_lev0);
                    break;
                default:
                    BatareyView.setImageBitmap(null);
                    break;
            }
        }

    }
}
