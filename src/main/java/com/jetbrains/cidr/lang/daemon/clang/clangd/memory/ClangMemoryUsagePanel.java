/*
 * Shows in the status bar how much memory the clangd server uses. A bar behind the text fills in
 * proportion to used memory over the limit, and the text gives both in MB; the tooltip adds the
 * indexer and stateless indexer. Watchdog listeners on each service's message bus hand every
 * report to the UI thread with invokeLater. There they store it in a "Last" field and, while the
 * panel is showing, call updateState. updateState copies the "Last" fields into the "Shown" fields
 * that painting and text read. Listeners are attached to services already running at construction
 * and to any service started later.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.impl.status.TextPanel;
import com.intellij.ui.ClickListener;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.util.LazyInitializer;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Widget wrapper that creates the Swing panel only on demand. It is Activatable so that
 * UiNotifyConnector calls showNotify when the panel becomes visible.
 */
public final class ClangMemoryUsagePanel implements CustomStatusBarWidget, Activatable {
  public static final String WIDGET_ID = "ClangdMemory";

  /**
   * Computed on the first getComponent or showNotify call, so the panel and all its subscriptions
   * are created only when the status bar first needs them.
   */
  private final @NotNull LazyInitializer.LazyValue<ClangMemoryUsagePanelImpl> impl;

  public ClangMemoryUsagePanel(@NotNull Project project) {
    this.impl = LazyInitializer.create(() -> new ClangMemoryUsagePanelImpl(project));
  }

  @Override
  public void showNotify() {
    // Listeners skip the refresh while the panel is hidden, so reports that arrived meanwhile are
    // applied here once it shows again.
    impl.get().updateState();
  }

  @Override
  public @Nullable WidgetPresentation getPresentation() {
    // No standard presentation is given; the status bar displays the component from getComponent
    // instead.
    return null;
  }

  @Override
  public @NotNull String ID() {
    return WIDGET_ID;
  }

  @Override
  public JComponent getComponent() {
    return impl.get();
  }

  /**
   * Text panel that paints a usage bar for the main server behind its centred text and keeps three
   * groups of memory figures: main server, indexer and stateless indexer.
   */
  private class ClangMemoryUsagePanelImpl extends TextPanel {
    @SuppressWarnings("UseJBColor")
    private static final Color USED_COLOR = JBColor.namedColor("MemoryIndicator.usedBackground", new JBColor(Gray._185, Gray._110));

    private final @NotNull Project myProject;

    /**
     * Each figure is a pair: a value written by the listeners and a "Shown" copy that only
     * updateState sets. A difference within a pair means there is an update not yet displayed.
     * Values are in bytes and start at zero.
     */
    private volatile long myLastReported = 0;
    private volatile long myShown = 0;

    /**
     * A shown limit of zero or less counts as no limit, and both the bar and the text then show
     * zero usage.
     */
    private volatile long myLastLimit = 0;
    private volatile long myLimitShown = 0;

    /**
     * Average and peak usage read from the main server's watchdog; the peak appears in the
     * tooltip.
     */
    private volatile long myLastAvgUsed = 0;
    private volatile long myLastAvgUsedShown = 0;
    private volatile long myLastMaxUsed = 0;
    private volatile long myLastMaxUsedShown = 0;

    /**
     * Indexer figures appear only in the tooltip, never in the bar or the text.
     */
    private volatile long myIndexerLastReported = 0;
    private volatile long myIndexerShown = 0;

    private volatile long myIndexerLastLimit = 0;
    private volatile long myIndexerLimitShown = 0;

    private volatile long myIndexerLastAvgUsed = 0;
    private volatile long myIndexerLastAvgUsedShown = 0;
    private volatile long myIndexerLastMaxUsed = 0;
    private volatile long myIndexerLastMaxUsedShown = 0;

    /**
     * Stateless indexer figures, also shown only in the tooltip.
     */
    private volatile long myStatelessIndexerLastReported = 0;
    private volatile long myStatelessIndexerShown = 0;

    private volatile long myStatelessIndexerLastLimit = 0;
    private volatile long myStatelessIndexerLimitShown = 0;

    private volatile long myStatelessIndexerLastAvgUsed = 0;
    private volatile long myStatelessIndexerLastAvgUsedShown = 0;
    private volatile long myStatelessIndexerLastMaxUsed = 0;
    private volatile long myStatelessIndexerLastMaxUsedShown = 0;

    ClangMemoryUsagePanelImpl(@NotNull Project project) {
      myProject = project;

      setOpaque(false);
      setFocusable(false);

      setTextAlignment(Component.CENTER_ALIGNMENT);

      // The provider may be null; every use below checks for that.
      ClangLanguageServiceProvider clangServiceProvider = ClangLanguageServiceProvider.getProvider(myProject);
      // A click on the widget shuts the running clangd server down
      new ClickListener() {
        @Override
        public boolean onClick(@NotNull MouseEvent e, int clickCount) {
          // The service is looked up at click time, so the click shuts down whichever server is
          // running then, not the one running when the panel was built. Returning true marks the
          // click as handled.
          ClangLanguageService service = clangServiceProvider != null ? clangServiceProvider.getIfStarted() : null;
          if (service != null) {
            service.shutDownServer();
          }

          return true;
        }
      }.installOn(this, true);
      setBorder(JBUI.CurrentTheme.StatusBar.Widget.border());

      // Sets the first tooltip, with all figures zero, before any report arrives.
      updateToolTip();
      updateUI();
      // Links this component's visibility to showNotify on the wrapper.
      UiNotifyConnector.installOn(this, ClangMemoryUsagePanel.this);

      // The connection is tied to the widget wrapper's lifetime, so the subscription to service
      // starts ends when the widget is disposed.
      MessageBusConnection clangLanguageServiceProviderConnection = project.getMessageBus().connect(ClangMemoryUsagePanel.this);

      // Handles services started after the panel exists. The service kind picks the listener,
      // which decides which group of fields its reports update.
      clangLanguageServiceProviderConnection.subscribe(ClangLanguageServiceProviderListener.TOPIC, new ClangLanguageServiceProviderListener() {
        @Override
        public void onServiceStarted(@NotNull ClangLanguageService service) {
          if (!service.isIndexer()) {
            // Each connection lives as long as the service, so a restarted service gets a fresh
            // listener through this callback.
            service.getMessageBus().connect(service.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new MainListener());
          }
          else if (service.getContext().isStatelessIndexer()) {
            service.getMessageBus().connect(service.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new StatelessIndexerListener());
          }
          else if (service.getContext().isRegularIndexer()) {
            service.getMessageBus().connect(service.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new IndexerListener());
          }
          else {
            ClangUtils.LOG.error("Unexpected kind of indexer!");
          }
        }
      });

      // Services that are already active when the panel is built are subscribed directly here,
      // because their start happened before the subscription above.
      ClangLanguageService mainService = clangServiceProvider != null ? clangServiceProvider.getIfStarted() : null;
      if (mainService != null && mainService.isActive()) {
        mainService.getMessageBus().connect(mainService.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new MainListener());
      }

      ClangLanguageService indexerService = clangServiceProvider != null ? clangServiceProvider.getIfStartedIndexer() : null;
      if (indexerService != null && indexerService.isActive()) {
        indexerService.getMessageBus().connect(indexerService.getAssociatedDisposable()).subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new IndexerListener());
      }

      ClangLanguageService statelessIndexer = clangServiceProvider != null ? clangServiceProvider.getIfStartedStatelessIndexer() : null;
      if (statelessIndexer != null && statelessIndexer.isActive()) {
        statelessIndexer.getMessageBus().connect(statelessIndexer.getAssociatedDisposable())
          .subscribe(ClangMemoryUsageWatchDogListener.TOPIC, new StatelessIndexerListener());
      }

      setVisible(true);
      revalidate();
    }

    @Override
    public void paintComponent(final Graphics g) {
      // Example: width 100 px, limit 4096 MB, used 1024 MB gives 100 * 1024 / 4096 = 25 px of bar.
      // Multiplying before dividing keeps the result from truncating to 0.
      final Dimension size = getSize();

      final int barWidth = size.width;

      final boolean disabled = myLimitShown <= 0;
      long maxMem = disabled ? 0 : myLimitShown;
      long usedMem = disabled ? 0 : myShown;

      // When disabled, the length is set to 0 without dividing, which avoids division by zero.
      int usedBarLength = disabled ? 0 : (int)(barWidth * usedMem / maxMem);

      // The background and bar are filled first so that the text drawn by super.paintComponent
      // lands on top of them.
      g.setColor(UIUtil.getPanelBackground());
      g.fillRect(0, 0, barWidth, size.height);

      g.setColor(USED_COLOR);
      g.fillRect(0, 0, usedBarLength, size.height);

      super.paintComponent(g);
    }

    @Override
    protected String getTextForPreferredSize() {
      // Picks a sample of three, four or five nines based on the current limit value and puts it
      // in both placeholders of the message, so the preferred width follows the limit's digit
      // count. For example, myLastLimit 5000 gives 9999. The leading space adds padding.
      int maxLimit = myLastLimit < 1000L ? 999 : myLastLimit < 10_000L ? 9999 : 99999;
      String sample = ClangdBundle.message("language.cpp.clangd.memory.usage.message", maxLimit, maxLimit);
      return " " + sample;
    }

    /**
     * Receives reports from the main server's watchdog.
     */
    private class MainListener implements ClangMemoryUsageWatchDogListener {
      @Override
      public void onMaxMemoryChanged(long maxMemory) {
        // The change is stored on the UI thread, and nothing is stored once the project is
        // disposed.
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myLastLimit = maxMemory;

            if (isShowing()) {
              updateState();
            }
          }
        });
      }

      @Override
      public void onUsedMemoryChanged(long usedMemory) {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myLastReported = usedMemory;

            // Each used-memory report also re-reads the limit, average and peak from the running
            // main service's watchdog. If no service is started, only the used value changes.
            ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(myProject);
            ClangMemoryUsageWatchDog memoryUsageWatchDog = service != null ? service.getMemoryUsageWatchDog() : null;
            if (memoryUsageWatchDog != null) {
              myLastLimit = memoryUsageWatchDog.getMaxMemory();
              myLastAvgUsed = memoryUsageWatchDog.getUsedAverageMemory();
              myLastMaxUsed = memoryUsageWatchDog.getUsedMaxMemory();
            }

            if (isShowing()) {
              updateState();
            }
          }
        });
      }
    }

    /**
     * Receives reports from the regular indexer's watchdog and updates only the indexer fields.
     */
    private class IndexerListener implements ClangMemoryUsageWatchDogListener {
      @Override
      public void onMaxMemoryChanged(long maxMemory) {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myIndexerLastLimit = maxMemory;

            if (isShowing()) {
              updateState();
            }
          }
        });
      }

      @Override
      public void onUsedMemoryChanged(long usedMemory) {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myIndexerLastReported = usedMemory;

            // If the provider or the indexer is gone, the used value is still stored but nothing
            // is refreshed until a later update.
            ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
            if (provider == null) {
              return;
            }
            ClangLanguageService indexer = provider.getIfStartedIndexer();
            if (indexer == null) {
              return;
            }
            ClangMemoryUsageWatchDog memoryUsageWatchDog = indexer.getMemoryUsageWatchDog();
            myIndexerLastLimit = memoryUsageWatchDog.getMaxMemory();
            myIndexerLastAvgUsed = memoryUsageWatchDog.getUsedAverageMemory();
            myIndexerLastMaxUsed = memoryUsageWatchDog.getUsedMaxMemory();

            if (isShowing()) {
              updateState();
            }
          }
        });
      }
    }

    /**
     * Receives reports from the stateless indexer's watchdog and updates only the stateless
     * indexer fields.
     */
    private class StatelessIndexerListener implements ClangMemoryUsageWatchDogListener {
      @Override
      public void onMaxMemoryChanged(long maxMemory) {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myStatelessIndexerLastLimit = maxMemory;

            if (isShowing()) {
              updateState();
            }
          }
        });
      }

      @Override
      public void onUsedMemoryChanged(long usedMemory) {
        ApplicationManager.getApplication().invokeLater(() -> {
          if (!myProject.isDisposed()) {
            myStatelessIndexerLastReported = usedMemory;

            // Same early return as the indexer listener: the used value stays stored, but there is
            // no refresh.
            ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(myProject);
            if (provider == null) {
              return;
            }
            ClangLanguageService indexer = provider.getIfStartedStatelessIndexer();
            if (indexer == null) {
              return;
            }
            ClangMemoryUsageWatchDog memoryUsageWatchDog = indexer.getMemoryUsageWatchDog();
            myStatelessIndexerLastLimit = memoryUsageWatchDog.getMaxMemory();
            myStatelessIndexerLastAvgUsed = memoryUsageWatchDog.getUsedAverageMemory();
            myStatelessIndexerLastMaxUsed = memoryUsageWatchDog.getUsedMaxMemory();

            if (isShowing()) {
              updateState();
            }
          }
        });
      }
    }

    /**
     * Compares every pair. If any one differs, it copies all twelve values into their "Shown"
     * fields and rebuilds the text and tooltip; otherwise it does nothing.
     */
    private void updateState() {
      if (myLastReported != myShown
          || myLastAvgUsed != myLastAvgUsedShown
          || myLastMaxUsed != myLastMaxUsedShown
          || myLastLimit != myLimitShown
          || myIndexerLastReported != myIndexerShown
          || myIndexerLastLimit != myIndexerLimitShown
          || myIndexerLastAvgUsed != myIndexerLastAvgUsedShown
          || myIndexerLastMaxUsed != myIndexerLastMaxUsedShown
          || myStatelessIndexerLastReported != myStatelessIndexerShown
          || myStatelessIndexerLastLimit != myStatelessIndexerLimitShown
          || myStatelessIndexerLastAvgUsed != myStatelessIndexerLastAvgUsedShown
          || myStatelessIndexerLastMaxUsed != myStatelessIndexerLastMaxUsedShown) {

        myShown = myLastReported;
        myLimitShown = myLastLimit;

        myLastAvgUsedShown = myLastAvgUsed;
        myLastMaxUsedShown = myLastMaxUsed;

        myIndexerShown = myIndexerLastReported;
        myIndexerLimitShown = myIndexerLastLimit;

        myIndexerLastAvgUsedShown = myIndexerLastAvgUsed;
        myIndexerLastMaxUsedShown = myIndexerLastMaxUsed;

        myStatelessIndexerShown = myStatelessIndexerLastReported;
        myStatelessIndexerLimitShown = myStatelessIndexerLastLimit;

        myStatelessIndexerLastAvgUsedShown = myStatelessIndexerLastAvgUsed;
        myStatelessIndexerLastMaxUsedShown = myStatelessIndexerLastMaxUsed;

        // Example: limit 4294967296 bytes and used 1073741824 bytes give the text values 1024 and
        // 4096 MB. The integer division rounds down, so values below 1 MB show as 0.
        final boolean disabled = myLimitShown <= 0;
        long maxMem = disabled ? 0 : myLimitShown;
        long usedMem = disabled ? 0 : myShown;
        String text = ClangdBundle.message("language.cpp.clangd.memory.usage.message", usedMem / FileUtil.MEGABYTE, maxMem / FileUtil.MEGABYTE);

        setText(text);
        updateToolTip();
      }
    }

    /**
     * The main server line is always present. Each indexer line is added, after a line break, only
     * when its ClangUtils check is on for the project, even if no report has arrived yet, in which
     * case it shows zeros.
     */
    private void updateToolTip() {
      HtmlBuilder tooltip = new HtmlBuilder();

      tooltip.append(ClangdBundle.message("language.cpp.clangd.memory.usage.tooltip.message",
                                          myShown / FileUtil.MEGABYTE,
                                          myLimitShown / FileUtil.MEGABYTE,
                                          myLastMaxUsedShown / FileUtil.MEGABYTE));

      if (ClangUtils.isClangdIndexerOn(myProject)) {
        tooltip.br();
        tooltip.append(ClangdBundle.message("language.cpp.clangd.indexer.memory.usage.tooltip.message",
                                            myIndexerShown / FileUtil.MEGABYTE,
                                            myIndexerLimitShown / FileUtil.MEGABYTE,
                                            myIndexerLastMaxUsedShown / FileUtil.MEGABYTE));
      }

      if (ClangUtils.isClangdStatelessIndexerOn(myProject)) {
        tooltip.br();
        tooltip.append(ClangdBundle.message("language.cpp.clangd.stateless.indexer.memory.usage.tooltip.message",
                                            myStatelessIndexerShown / FileUtil.MEGABYTE,
                                            myStatelessIndexerLimitShown / FileUtil.MEGABYTE,
                                            myStatelessIndexerLastMaxUsedShown / FileUtil.MEGABYTE));
      }

      this.setToolTipText(tooltip.toString());
    }
  }
}
