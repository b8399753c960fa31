# Stand-in for the maker's declarative formatters: `jb_renderers_loaders_add KIND MODULE FUNCTION` adds a loader of
# KIND files, `jb_renderers_load KIND PATH` loads a file with it and gives each type's display string to LLDB as its
# summary, `jb_renderers_set_global_hex HEX BOTH` shows the integers of summaries in hex (BOTH: decimal, then hex).
import importlib, re, shlex

import lldb
from renderers.jb_lldb_logging_manager import ERROR, INFO, log

loaders = {}
displays = {}
global_hex = (False, False)


def loaders_add(debugger, command, result, internal_dict):
    kind, module, function = shlex.split(command)
    loaders[kind] = getattr(importlib.import_module(module), function)


def load(debugger, command, result, internal_dict):
    kind, path = shlex.split(command)
    try:
        types = loaders[kind](path)
    except Exception as e:
        log(ERROR, '%s is not a valid %s file: %s' % (path, kind, e))
        return
    category = debugger.GetDefaultCategory()
    for name, display in types:
        displays[name] = display
        category.AddTypeSummary(lldb.SBTypeNameSpecifier(name),
                                lldb.SBTypeSummary.CreateWithFunctionName(__name__ + '.summary', lldb.eTypeOptionSkipPointers))
    log(INFO, 'loaded %d types from %s' % (len(types), path))


def set_global_hex(debugger, command, result, internal_dict):
    global global_hex
    global_hex = tuple(word == '1' for word in command.split())


def member(valobj, expression):
    value = valobj.GetValueForExpressionPath('.' + expression.split(',')[0].strip())
    if not value.IsValid():
        return '???'
    text = value.GetSummary() or value.GetValue() or ''
    if global_hex[0] and value.GetType().GetTypeFlags() & lldb.eTypeIsInteger:
        hexadecimal = '0x%x' % value.GetValueAsUnsigned()
        return '%s (%s)' % (text, hexadecimal) if global_hex[1] else hexadecimal
    return text


def summary(valobj, internal_dict):
    display = displays.get(valobj.GetType().GetCanonicalType().GetUnqualifiedType().GetName(), '')
    return re.sub(r'\{\{|\}\}|\{([^{}]*)\}',
                  lambda m: m.group(0)[0] if m.group(1) is None else member(valobj, m.group(1)), display)


def __lldb_init_module(debugger, internal_dict):
    for command, function in (('jb_renderers_loaders_add', 'loaders_add'), ('jb_renderers_load', 'load'),
                              ('jb_renderers_set_global_hex', 'set_global_hex')):
        debugger.HandleCommand('command script add -f %s.%s %s' % (__name__, function, command))
