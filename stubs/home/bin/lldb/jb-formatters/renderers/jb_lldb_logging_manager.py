# Stand-in for the maker's renderers logging: `jb_renderers_set_diagnostics_level LEVEL` (0 none, 1 errors, 2 all);
# messages at or below the level go to the frontend's standard error, which the IDE logs.
import sys

ERROR, INFO = 1, 2
level = ERROR


def log(message_level, message):
    if message_level <= level:
        print('natvis: ' + message, file=sys.__stderr__, flush=True)


def set_diagnostics_level(debugger, command, result, internal_dict):
    global level
    level = int(command)


def __lldb_init_module(debugger, internal_dict):
    debugger.HandleCommand('command script add -f %s.set_diagnostics_level jb_renderers_set_diagnostics_level' % __name__)
