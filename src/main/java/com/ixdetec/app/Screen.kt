/*
 * Lists every screen the activity can show.
 */
package com.ixdetec.app

enum class Screen { Splash, Onboarding, Login, Home, Template, Job, Result, Wallet, Creations, Profile }
