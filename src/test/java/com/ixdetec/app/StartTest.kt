package com.ixdetec.app

import org.junit.Test

class StartTest : AppTest() {
    @Test fun firstRunShowsOnboarding() {
        prefs(onboarded = false)
        launch()
        waitText("Turn your photos\ninto AI memories")
    }
}
