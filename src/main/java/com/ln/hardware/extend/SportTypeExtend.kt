/*
 * Extension that compares an Int receiver against the SportType constants in a when expression,
 * with one branch for each listed sport.
 */
package com.ln.hardware.extend

import com.vanzoo.ble.bean.SportType

fun Int.getSport(){
    when (this) {
        SportType.BADMINTON -> {

        }
        SportType.BASKETBALL -> {

        }
        SportType.CLIMB -> {

        }
        SportType.BICYCLE -> {

        }
        SportType.FOOTBALL -> {

        }
        SportType.PINGPONG -> {

        }
        SportType.RUN -> {

        }
        SportType.JUMPROPE -> {

        }
        SportType.SWIM -> {

        }
        SportType.TENNISBALL -> {

        }
        SportType.WALK -> {

        }
        SportType.WEIGHTLIFT -> {

        }
        SportType.YOGA -> {

        }
        else -> {
            // Reached for any value that matches none of the listed SportType constants.
            SportType.NONE
        }
    }
}
