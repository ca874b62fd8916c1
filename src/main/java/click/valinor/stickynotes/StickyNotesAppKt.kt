@file:JvmName("StickyNotesAppKt")

package click.valinor.stickynotes

import android.content.Context
import click.valinor.stickynotes.di.AppContainer

/** Convenience accessor from any Context (activity, service, worker). */
val Context.appContainer: AppContainer
    get() = (applicationContext as StickyNotesApp).container
