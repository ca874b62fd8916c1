/*
 * Suspending wrapper that delegates to the container's widget updater's updateAll.
 */
package click.valinor.stickynotes.ui.notes

import click.valinor.stickynotes.di.AppContainer

internal suspend fun updateWidgets(container: AppContainer) {
    container.widgetUpdater.updateAll()
}
